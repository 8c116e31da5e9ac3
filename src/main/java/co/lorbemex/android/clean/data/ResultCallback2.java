/*
 * Pairs a java.lang.reflect Type with its erased Class so ChatUseCase.fromJson can describe
 * generic targets. The no-argument constructor reads the type argument of an anonymous subclass.
 * For example, new ResultCallback2<List<String>>(){} yields type List<String> and rawType List.
 */
package co.lorbemex.android.clean.data;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type, either from the type argument of a subclass or from a given type.
 */
public class ResultCallback2<T> {
    public Type type;
    public Class<? extends T> rawType;

    /**
     * Works only when called through a subclass that names T. A direct new ResultCallback2() has
     * Object as its superclass, which is not parameterized, so it throws.
     */
    public ResultCallback2() {
        Type superClass = getClass().getGenericSuperclass();
        if (superClass instanceof ParameterizedType) {
            this.type = ((ParameterizedType) superClass).getActualTypeArguments()[0];
            this.rawType = (Class<? extends T>) getRawType3(type);
        } else {
            throw new UnsupportedOperationException("Invalid type token");
        }
    }

    public ResultCallback2(Type type) {
        this.type = type;
        this.rawType = (Class<? extends T>) getRawType3(type);
    }

    /**
     * Erases a type to its Class. A parameterized type gives its raw class, and a Class is
     * returned as is. A generic array gives the array class of its erased component, built from a
     * zero-length instance, so List<String>[] gives List[]. Wildcards and type variables throw.
     */
    private static Class<?> getRawType3(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        } else if (type instanceof Class<?>) {
            return (Class<?>) type;
        } else if (type instanceof GenericArrayType) {
            return Array.newInstance(
                    getRawType3(((GenericArrayType) type).getGenericComponentType()), 0)
                    .getClass();
        } else {
            throw new UnsupportedOperationException("Can't get the raw type of " + type);
        }
    }
}
