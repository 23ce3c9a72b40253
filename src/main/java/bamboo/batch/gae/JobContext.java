/*
 * Job state held as string attributes, read through getAttributes and written through
 * setAttributes; Guice binds it to JobContextImp.
 */
package bamboo.batch.gae;

import bamboo.batch.gae.imp.JobContextImp;
import bamboo.core.attr.Composer;
import bamboo.core.attr.Decomposer;
import bamboo.core.attr.MutableContext;

import com.google.inject.ImplementedBy;

@ImplementedBy(JobContextImp.class)
public interface JobContext extends MutableContext
{
    @Override public Decomposer.Attributes getAttributes();
    @Override public Composer.Settable<?> setAttributes();
}
