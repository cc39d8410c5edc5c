/*
 * Checks that the five AutoValue-family processors, run inside the JDK's system compiler, claim
 * every annotation they handle and write no files. The sources declare the com.google.auto.value
 * annotations themselves, plus one class that carries all of them. A catch-all processor placed
 * last in the list shows any annotation the five leave unclaimed. A second test checks the record
 * element kind that AutoBuilderProcessor resolves.
 */
package app.autovalue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.Test;

public class AutoValueProcessorsTest {

    /** Records every annotation it is offered. */
    @SupportedAnnotationTypes("*")
    static final class CatchAll extends AbstractProcessor {
        /**
         * Filled during compilation and read after task.call() returns; it stays empty when every
         * annotation was claimed earlier.
         */
        final List<String> offered = new ArrayList<>();

        @Override
        public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
            annotations.forEach(annotation -> offered.add(annotation.getQualifiedName().toString()));
            // Returning false claims nothing, so this processor only observes and takes no
            // annotation away from the others.
            return false;
        }
    }

    private static JavaFileObject source(String name, String code) {
        return new SimpleJavaFileObject(URI.create("string:///" + name.replace('.', '/') + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return code;
            }
        };
    }

    @Test
    public void processorsClaimTheirAnnotationsAndGenerateNothing() throws Exception {
        // Song carries each of the five annotations the processors support: AutoValue, AutoOneOf,
        // AutoValue.Builder, AutoBuilder and AutoAnnotation.
        String pkg = "package com.google.auto.value; ";
        List<JavaFileObject> sources = List.of(
                source("com.google.auto.value.AutoValue", pkg + "public @interface AutoValue { @interface Builder {} }"),
                source("com.google.auto.value.AutoBuilder", pkg + "public @interface AutoBuilder {}"),
                source("com.google.auto.value.AutoOneOf", pkg + "public @interface AutoOneOf {}"),
                source("com.google.auto.value.AutoAnnotation", pkg + "public @interface AutoAnnotation {}"),
                source("demo.Song", "package demo; import com.google.auto.value.*; @AutoValue @AutoOneOf abstract class Song {"
                        + " @AutoValue.Builder interface Builder {} @AutoBuilder interface Maker {}"
                        + " @AutoAnnotation static Override make() { return null; } }"));
        Path out = Files.createTempDirectory("autovalue");
        CatchAll catchAll = new CatchAll();
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // -proc:only runs annotation processing without compiling, and both class and source
        // output go to the temp directory, so any generated file would show up there.
        JavaCompiler.CompilationTask task = compiler.getTask(null, null, null,
                List.of("-d", out.toString(), "-s", out.toString(), "-proc:only"), null, sources);
        // Order matters: javac offers each annotation to the processors in list order and stops
        // once one claims it, so catchAll, placed last, sees only what the five leave unclaimed.
        task.setProcessors(List.of(new AutoValueProcessor(), new AutoValueBuilderProcessor(), new AutoBuilderProcessor(),
                new AutoOneOfProcessor(), new AutoAnnotationProcessor(), catchAll));

        assertTrue(task.call());
        assertEquals(List.of(), catchAll.offered);
        try (var generated = Files.walk(out)) {
            // Files.walk also yields the start directory itself, so a count of 1 means the
            // directory is empty.
            assertEquals(1, generated.count());
        }
    }

    @Test
    public void findRecordKindIsRecordOnThisJdk() {
        // Both the method and the cached constant must give RECORD on a JDK that has records.
        assertEquals(ElementKind.RECORD, AutoBuilderProcessor.findRecordKind());
        assertEquals(ElementKind.RECORD, AutoBuilderProcessor.RECORD_KIND);
    }
}
