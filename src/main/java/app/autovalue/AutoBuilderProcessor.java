package app.autovalue;

import java.lang.reflect.Field;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;

@SupportedAnnotationTypes("com.google.auto.value.AutoBuilder")
public class AutoBuilderProcessor extends ProcessorBase {

    /**
     * Null on a JDK without records; compare against this field, since naming ElementKind.RECORD
     * directly would not compile there.
     */
    public static final ElementKind RECORD_KIND = findRecordKind();

    public AutoBuilderProcessor() {
        super("com.google.auto.value.AutoBuilder");
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Claims the annotation without generating anything.
        return true;
    }

    /**
     * Finds the record kind.
     *
     * @return the record kind, or null if the running JDK has none
     */
    public static ElementKind findRecordKind() {
        /*
         * ElementKind.RECORD is looked up by name with reflection, since it may not exist.
         */
        try {
            Field recordKindField = ElementKind.class.getField("RECORD");
            // The field is static, so get ignores its receiver and null is accepted.
            return (ElementKind) recordKindField.get(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

}
