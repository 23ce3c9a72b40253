/*
 * Holds a numeric quantity, its unit and a display scale, and picks the scale from the value's
 * magnitude so it can be shown with a K, M or G prefix. The formatter rounds the scaled value and
 * passes it with the prefixed unit to a localized message.
 */
package beet.android.service;

import bamboo.core.i18n.FormatterModule;
import bamboo.core.i18n.MessageFormatting;

import com.google.inject.Inject;

public class Amount {
    
    /**
     * Zero amount with an empty unit and no scaling.
     */
    public static final Amount NULL = new Amount("");

    private double value;
    private String unit;
    private Scale scale;

    public Amount(String unit) {
        this.value = 0;
        this.unit = unit;
        this.scale = Scale.NONE;
    }
    
    public Amount(double value, String unit){
        this.value = value;
        this.unit = unit;
        this.scale = Scale.NONE;
    }
    
    public double getValue() {
        return value;
    }
    
    public void setValue(double value) {
        this.value = value;
    }
    
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Scale getScale() {
        return scale;
    }

    public void setScale(Scale scale) {
        this.scale = scale;
    }

    /**
     * Divides by the scale factor; for example 2500000 with Scale.MEG gives 2.5.
     */
    public double getScaledValue(){
        return value / scale.value;
    }
    
    public String getScaledUnit(){
        return scale.prefix + unit;
    }
    
    /**
     * Chooses the smallest scale whose factor times 10^maxDigits is still above the magnitude.
     * With maxDigits 3, a value of 2500000 is not below 1000 or 1000000 but is below 1000000000,
     * so MEG is chosen. Anything at or past the MEG limit falls to GIG, and negative values are
     * judged by their absolute size.
     */
    public void rescale(long maxDigits){
        final double tolerance = Math.pow(10, maxDigits);
        double magnitude = Math.abs(value);
        if(magnitude < tolerance)
            this.scale = Scale.NONE;
        else if (magnitude < Scale.K.value * tolerance)
            this.scale = Scale.K;
        else if (magnitude < Scale.MEG.value * tolerance)
            this.scale = Scale.MEG;
        else
            this.scale = Scale.GIG;
    }
    
    @Override
    public String toString() {
        return Double.toString(getScaledValue()) + " " + getScaledUnit();
    }
   
    public static class AmountFormatter implements FormatterModule.Formatter<Amount> {
        
        /**
         * Set by Guice field injection, so format only works on instances the injector has
         * created.
         */
        @Inject
        private MessageFormatting messageFormatting;
        
        @Override
        public String format(Amount object) {
            // Math.round turns the scaled value into a whole number, so 2.5 becomes 3 before it
            // reaches the "Amount.Formatted" message.
            return messageFormatting.format("Amount.Formatted", 
                    Math.round(object.getScaledValue()),
                    object.getScaledUnit()); 
        }}
    
    public static class Scale {
        public static final Scale NONE = new Scale(1, "");
        public static final Scale K = new Scale(1000, "K");
        /**
         * MEG and GIG are built from the factor of the constant before them, so the static
         * constants must stay in this order.
         */
        public static final Scale MEG = new Scale(K.value * 1000, "M");
        public static final Scale GIG = new Scale(MEG.value * 1000, "G");
        
        public final String prefix;
        public final long value;
        
        public Scale(long value, String prefix){
            this.prefix = prefix;
            this.value = value;
        }
    }
 }
