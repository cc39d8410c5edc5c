/*
 * Processor for AutoOneOf that passes the annotation name to ProcessorBase and, in every round,
 * generates nothing and returns true to claim the annotation.
 */
package app.autovalue;

import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.TypeElement;

@SupportedAnnotationTypes("com.google.auto.value.AutoOneOf")
public class AutoOneOfProcessor extends ProcessorBase {
    public AutoOneOfProcessor() {
        super("com.google.auto.value.AutoOneOf");
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        return true;
    }
}
