/*
 * Builds memorable passwords from an adjective, a noun and a name, joined by one digit and one
 * punctuation sign in random order. A secure random number picks one word combination. That number
 * is multiplied by a prime and split into three indexes by repeated modulo and division. Further
 * random draws pick the digit, the sign and their order, and main prints a hundred samples.
 */
package beet.android.service;

import java.security.SecureRandom;
import java.util.Random;

public class PasswordGenerator {

    private static final String[] words1 = { 
        "Wild", "Dead", "Funny", "Black", "Red", "Long", "Little", "Big", "Sad",
        "Silver", "Rich", "Drunken", "Lucky", "Old", "Young", "Southern",
        "Quick", "Dancing", "Jumping", "Clever", "Shiny", "Gambling",
        "Broken", "Smelly", "Crazy", "Mad", "Loony", "Kinky", "Rotten", "Bad",
        "Sick", "Evil", "Noisy", "Greedy", "Flying", "Lonely", "Sorry",
        "Magic", "Lost", "Vain", "Dark", "Dim", "Gray", "Murky", "Limping",
        "Sweating", "Dull", "Full", "Filthy", "Dirty", "Green", "Strong",
        "Heavy", "Boring", "Sinking", "Blue", "Bloody", "Brown", "Pink",
        "Iron", "False", "Honest", "Clumsy", "Fat", "Thin", "Skinny", "Deep",
        "Quiet", "Muddy", "Slim", "Grim", "Angry", "Naughty", "Saucy",
        "Wicked", "Cheap", "Steady", "First", "Last", "Sweet", "Oily",
        "Smeary", "Hot", "Spicy", "Acid", "Bitter", "Soft", "Raw", "Savage",
        "Cool", "Tough", "Mighty", "Fatty", "Cheesy", "Fallen", "Howling",
        "Rolling", "Windy", "Stormy", "Rainy", "Famous", "Holy", "Hollow",
        "Lonesome" 
    };
    
    private static final String[] words2 = { 
        "Horse", "Buffalo", "Eagle", "Knife", "Gun", "Saddle", "Bottle", 
        "Tree", "Canyon", "Cave", "Desert", "Pistol", "Shotgun", "Captain", 
        "King", "Kid", "Horn", "Doc", "Sheriff", "Marshal", "Sword", "Rider", 
        "Snake", "Man", "Guitar", "Frog", "Bird", "Boots", "Nose", "Mouth",
        "Lord", "Devil", "Goose", "Fish", "Wolf", "Bear", "Hawk", "Dog", "Skull",
        "Hat", "Duck", "Chicken", "River", "House", "Rock", "Stone", "Gangster", 
        "Hunter", "Duke", "Diamond", "Phoenix", "Nugget", "Prince", "Axe",
        "Hammer", "Trumpet", "Pumpkin", "Rabbit", "Fox", "Donkey", "Finger",
        "Mouse", "Lion", "Tiger", "Moon", "Cat", "Flash", "Thunder", "Daddy",
        "Twister", "Fighter", "Bones", "Shark", "Whale", "Mountain", "Beard", 
        "Master", "Mate", "Pirate", "Viking", "Bug", "Goat", "Graveyard", 
        "Cow", "Neck", "Robber", "Heart", "Cowboy", "Rooster", "Quack", 
        "Hen", "Sailor", "Scrooge"
    };
    
    private static String[] words3 = {
        "Joe", "Bill", "Tom", "John", "Jim", "Jack", "Larry", "Bob", "Pete",
        "Steve", "Sam", "Nick", "Al", "Charly", "Scott", "Pat", "Jeff", "Dan",
        "Frank", "Heck", "Dave", "Matt", "Clay", "Paul", "Gary", "Marc",
        "George", "Lou", "Mick", "Mike", "Elvis", "Max", "Cooper", "Andy",
        "Rick", "Adam", "Ben", "Luke", "Eric", "Alex", "Pablo", "Chris", "Owen",
        "Justin", "Gavin", "Luis", "Diego", "Carlos", "Jesse", "Derek",
        "Vincent", "Miles", "Grant", "Ty", "Ed", "Spencer", "Greg",
        "Hudson", "Jerry", "Ray", "Bruce", "Rocco", "Neil", "Junior", "Walt",
        "Clinton", "Wesley", "Dylan", "Dalton", "Garret", "Miller", "Tucker",
        "Collins", "Hogan", "Ringo", "Leslie", "Woody", "Randy", "Sean", "Fred",
        "Robin", "Morgan", "Henry", "Bonnie", "Clyde", "Smith", "Johnson",
        "Rogers", "Wilson", "Moore", "Jackson", "Harris", "Clark", "Allen",
        "Lopez", "Jones", "Baker", "Carter", "Lee", "Martin", "Lewis", 
        "Walker", "Turner", "Parker", "Stewart", "Adams", "Hall", "Cotton", 
        "Cash", "Williams", "Cook", "Bell", "Murphy", "Howard", "Kelly", "Ross",
        "Burt", "Don", "Doug", "Jose", "Daffy", "Earl", "Will", "Senior", "Mary",
        "Dolly", "Linda", "Kate", "Emma", "Lou" 
    };
    
    /**
     * Only these seven digits can appear in a password.
     */
    private static final String[] numbers = {"2", "3", "4", "5", "6", "8", "9"};

    private static final String[] specials = {
        "-", ".", ":", ",", "*", "+","#", "?", "!", "%", "&", "$", "=", "<", ">"
    };

    /**
     * The combination number is multiplied by this to spread it across the three index positions.
     * For these list sizes, the product of any number below NUM_PHRASES and this prime fits well
     * inside a long.
     */
    private final long LARGE_PRIME = 32416190071L;

    /**
     * Number of distinct word triples. It is computed in int arithmetic and must be positive for
     * nextInt, so the product of the three list lengths has to stay below Integer.MAX_VALUE.
     */
    private final int NUM_PHRASES = words1.length * words2.length * words3.length;

    private final Random random = new SecureRandom();
    
    public String createPassword() {
        // Scramble the random number by multiplying it with a large prime
        long key = (((long) random.nextInt(NUM_PHRASES) % NUM_PHRASES)
                   * LARGE_PRIME);

        // Pull out three separate indexes for the first, middle and last words 
        // in the phrase
        int firstWordIndex = (int) (key % words1.length);
        // Reads the key as a mixed-radix number. With 104 adjectives and 93 nouns, a key of 250
        // gives first index 250 % 104 = 42 and leaves 2. The middle index is then 2 % 93 = 2, and
        // the last index is 0.
        key /= words1.length;
        
        int middleWordIndex = (int) (key % words2.length);
        key /= words2.length;
        
        // The key can still exceed the name list length here, so the modulo keeps the last index
        // in range and the higher digits are dropped.
        int lastWordIndex = (int) (key % words3.length);
        key /= words3.length;

        String number = numbers[random.nextInt(numbers.length)];
        String special = specials[random.nextInt(specials.length)];
        
        // The digit goes into slot order and the sign into the other slot. With order 1, the
        // result reads adjective, sign, noun, digit, name.
        int order = random.nextInt(2);
        String[] twoChars = new String[2];
        twoChars[order] = number;
        twoChars[1 - order] = special;
        
        // Join the three words, separated by the number and the special character
        return words1[firstWordIndex] + twoChars[0] + words2[middleWordIndex] + twoChars[1] + words3[lastWordIndex];
    }

    /**
     * Creates a new generator for each of the 100 printed samples.
     */
    public static void main(String[] args) {
        for (int i = 0; i < 100; i++) {
            PasswordGenerator gen = new PasswordGenerator();
            System.out.println(gen.createPassword());
        }
    }  
}
