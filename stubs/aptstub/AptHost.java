/*
 * Stand-in for the apt tool, which the JDK no longer ships: a test-only host, not part of the library.
 * A javac annotation processor that plays apt's part: it loads the AnnotationProcessorFactory classes named in
 * META-INF/services and runs their processors over com.sun.mirror views (java.lang.reflect.Proxy) of javac's own
 * elements, types and messager. Only the members that the library's factory calls answer.
 */
package aptstub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.ServiceLoader;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Types;
import javax.tools.Diagnostic;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.util.SourcePosition;

/**
 * Runs every apt factory found through ServiceLoader on the annotations of each round that it supports.
 */
@SupportedAnnotationTypes("*")
public class AptHost extends AbstractProcessor {

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        final AnnotationProcessorEnvironment environment = view(AnnotationProcessorEnvironment.class, roundEnv);
        for (AnnotationProcessorFactory factory : ServiceLoader.load(AnnotationProcessorFactory.class, AptHost.class.getClassLoader())) {
            final Set<AnnotationTypeDeclaration> declarations = new HashSet<AnnotationTypeDeclaration>();
            for (String name : factory.supportedAnnotationTypes()) {
                final TypeElement annotation = processingEnv.getElementUtils().getTypeElement(name);
                if (annotations.contains(annotation)) {
                    declarations.add(view(AnnotationTypeDeclaration.class, annotation));
                }
            }
            if (!declarations.isEmpty()) {
                factory.getProcessorFor(declarations, environment).process();
            }
        }
        return false;
    }

    /**
     * @param element a javac element
     * @return its apt declaration: a type, a method, or else a plain declaration
     */
    private Declaration declaration(Element element) {
        final ElementKind kind = element.getKind();
        if (kind == ElementKind.ANNOTATION_TYPE) {
            return view(AnnotationTypeDeclaration.class, element);
        }
        if (kind.isClass() || kind.isInterface()) {
            return view(TypeDeclaration.class, element);
        }
        if (kind == ElementKind.METHOD) {
            return view(MethodDeclaration.class, element);
        }
        return view(Declaration.class, element);
    }

    private <T> T view(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(AptHost.class.getClassLoader(), new Class<?>[] {type}, new View(target)));
    }

    private static Object target(Object view) {
        return ((View) Proxy.getInvocationHandler(view)).target;
    }

    /**
     * Answers an apt interface's calls from the javac object it stands for.
     */
    private class View implements InvocationHandler {
        private final Object target;

        View(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
            case "equals":
                return Proxy.isProxyClass(args[0].getClass()) && target.equals(target(args[0]));
            case "hashCode":
                return target.hashCode();
            case "toString":
                return target.toString();
            case "getMessager":
                return view(com.sun.mirror.apt.Messager.class, processingEnv.getMessager());
            case "getTypeUtils":
                return view(com.sun.mirror.util.Types.class, processingEnv.getTypeUtils());
            case "getTypeDeclaration":
                return declaration(processingEnv.getElementUtils().getTypeElement((String) args[0]));
            case "getDeclarationsAnnotatedWith":
                final Collection<Declaration> annotated = new ArrayList<Declaration>();
                for (Element element : ((RoundEnvironment) target).getElementsAnnotatedWith((TypeElement) target(args[0]))) {
                    annotated.add(declaration(element));
                }
                return annotated;
            case "getPosition":
                return view(SourcePosition.class, target);
            case "getDeclaringType":
                return declaration(((Element) target).getEnclosingElement());
            // The error is reported at the javac element behind the given view rather than at a
            // source position taken from it.
            case "printError":
                ((Messager) target).printMessage(Diagnostic.Kind.ERROR, (String) args[1], (Element) target(args[0]));
                return null;
            case "getDeclaredType":
                return view(DeclaredType.class, ((Types) target).getDeclaredType((TypeElement) target(args[0])));
            case "isAssignable":
                return ((Types) target).isAssignable((TypeMirror) target(args[0]), (TypeMirror) target(args[1]));
            default:
                // Any member not handled above throws here, unlike apt's mirror API, which
                // implements every member; a SourcePosition view, for instance, cannot answer
                // file, line or column.
                throw new UnsupportedOperationException(method.toString());
            }
        }
    }
}
