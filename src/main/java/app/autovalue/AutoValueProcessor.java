/*
 * Processor for AutoValue built on ProcessorBase; it records a class loader and holds a lazy
 * Extensions reference, and its process method claims the annotation without generating anything.
 */
package app.autovalue;

import kotlin.Lazy;
import sb.Extensions;

import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.TypeElement;

@SupportedAnnotationTypes("com.google.auto.value.AutoValue")
public class AutoValueProcessor extends ProcessorBase {

    public final ClassLoader classLoader;
    /**
     * Starts as null; no constructor here assigns it.
     */
    public Lazy<Extensions> extension = null;

    /**
     * Uses the loader that loaded this class.
     */
    public AutoValueProcessor() {
        this(AutoValueProcessor.class.getClassLoader());
    }

    public AutoValueProcessor(ClassLoader classLoader) {
        super("com.google.auto.value.AutoValue");
        this.classLoader = classLoader;
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        return true;
    }

}
