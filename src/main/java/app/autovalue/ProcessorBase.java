package app.autovalue;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.processing.AbstractProcessor;

/**
 * Common base for the processors that are constructed with the name of the annotation they handle.
 */
public abstract class ProcessorBase extends AbstractProcessor {

    /**
     * Names collected by the processor.
     */
    public final List<String> deferredNames = new ArrayList<>();

    /** The fully qualified name of the annotation this processor handles. */
    public final String annotationName;

    /**
     * Subclasses pass the same fully qualified name they list in SupportedAnnotationTypes, so the
     * two stay in step.
     */
    public ProcessorBase(String annotationName) {
        this.annotationName = annotationName;
    }

}
