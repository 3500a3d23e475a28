/*
 * Builds a reflective type adapter for any non-primitive class by walking its class hierarchy and
 * binding each included field under one or more JSON names. The factory method a() combines a
 * construction helper from constructorConstructor with the ordered name-to-binding map from
 * getBoundFields. For each field, getFieldNames picks the names and excludeField decides whether
 * serialization and deserialization apply. getFieldAdapter lets an annotation on a field pick a
 * specific adapter before the context is asked. A name that two bindings claim throws
 * IllegalArgumentException while the map is being built, so no adapter is returned for that type.
 */
package com.google.gson.jpush.internal.a;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ReflectiveAdapterFactory implements
        com.google.gson.jpush.am {
    /**
     * 解析时用到的常量字符串
     */
    private static final String DUPLICATE_KEY_SEPARATOR;
    static {
        // Each character of the literal is transformed in place and the result is then interned as
        // the separator.
        char chars[] = "".toCharArray();
        int length = chars.length;
        int index = 0;
        if (length <= 1 || length > index) {
            do {
                int start = index;
                char buffer[] = chars;
                while (true) {
                    char ch = buffer[index];
                    char key;
                    // The key character cycles through five values by position modulo 5 and is
                    // XORed into the character at that position.
                    switch (start % 5) {
                        case 0:
                            key = '\027';
                            break;

                        case 1:
                            key = '\n';
                            break;

                        case 2:
                            key = '\177';
                            break;

                        case 3:
                            key = '(';
                            break;

                        default:
                            key = 'V';
                            break;
                    }
                    buffer[index] = (char) (key ^ ch);
                    index = start + 1;
                    if (length != 0) {
                        break;
                    }
                    buffer = chars;
                    start = index;
                    index = length;
                }
            } while (length > index);
        }
        // Interned once at class load, then used only to join the type and the duplicate name in
        // the error message.
        DUPLICATE_KEY_SEPARATOR = (new String(chars)).intern();
    }

    /**
     * constructorConstructor is package-private, unlike the other two fields, so the static
     * getFieldAdapter can read it through the factory argument.
     */
    public ReflectiveAdapterFactory(
            com.google.gson.jpush.internal.f containerConstructor,
            com.google.gson.jpush.j namingPolicy,
            com.google.gson.jpush.internal.s fieldExcluder) {
        constructorConstructor = containerConstructor;
        fieldNamingPolicy = namingPolicy;
        excluder = fieldExcluder;
    }

    /**
     * 字段上有适配器注解时优先使用注解指定的适配器，否则从上下文获取
     */
    static com.google.gson.jpush.al getFieldAdapter(ReflectiveAdapterFactory factory,
            com.google.gson.jpush.k context, Field field,
            com.google.gson.jpush.a.a fieldType) {
        com.google.gson.jpush.annotations.b annotation = field
                .getAnnotation(com.google.gson.jpush.annotations.b.class);
        if (annotation != null) {
            com.google.gson.jpush.al adapter = g.a(factory.constructorConstructor,
                    context, fieldType, annotation);
            // A null from g.a falls through to the context lookup instead of failing.
            if (adapter != null)
                return adapter;
        }
        return context.a(fieldType);
    }

    @Override
    public final <T> com.google.gson.jpush.al<T> a(com.google.gson.jpush.k context,
            com.google.gson.jpush.a.a<T> typeToken) {
        Class<? super T> rawType = typeToken.a();
        // Primitive classes such as int.class are not assignable to Object, so they get null,
        // meaning this factory offers no adapter; interfaces and arrays pass.
        if (!Object.class.isAssignableFrom(rawType)) {
            return null;
        } else {
            com.google.gson.jpush.internal.ae constructor = constructorConstructor.a(typeToken);
            // Any duplicate-name IllegalArgumentException from getBoundFields escapes here, before
            // a new s is created.
            Map<String, t> fields = getBoundFields(context, typeToken, rawType);
            return new s<T>(constructor, fields, (byte) 0);
        }
    }

    private List<String> getFieldNames(Field f) {
        com.google.gson.jpush.j policy = fieldNamingPolicy;
        com.google.gson.jpush.annotations.c annotation = f
                .getAnnotation(com.google.gson.jpush.annotations.c.class);
        LinkedList<String> alternatesList = new LinkedList<String>();
        // Without the annotation, the naming policy yields exactly one name; with it, the primary
        // a() comes first, followed by the alternates from b() in order. getBoundFields relies on
        // that order.
        if (annotation == null) {
            String fieldStr = policy.a(f);
            alternatesList.add(fieldStr);
        } else {
            alternatesList.add(annotation.a());
            String alternates[] = annotation.b();
            for (String s1 : alternates) {
                alternatesList.add(s1);
            }
        }
        return alternatesList;
    }

    /**
     * Collects bindings from the given class up to, but not including, Object, subclass fields
     * first, into a LinkedHashMap that keeps that insertion order.
     */
    private Map<String, t> getBoundFields(com.google.gson.jpush.k context,
                                          com.google.gson.jpush.a.a<?> token, Class<?> rawType) {
        Map<String, t> fieldMap = new LinkedHashMap<String, t>();
        // Interfaces declare no instance fields to bind, so an empty map is returned.
        if (rawType.isInterface()) {
            return fieldMap;
        }
        // Captured before the loop so the error message names the requested type, not the
        // superclass being scanned when the clash occurs.
        Type type = token.b();
        // The update step reads token.a() after token has been replaced by the superclass type at
        // the end of the body, which moves rawType one level up.
        for (; rawType != Object.class; rawType = token.a()) {
            Field declaredFields[] = rawType.getDeclaredFields();
            int len = declaredFields.length;
            for (int j = 0; j < len; j++) {
                Field field = declaredFields[j];
                // excludeField returns true when the field is kept, so the field is bound if
                // either direction keeps it.
                boolean serializable = excludeField(field, true);
                boolean deserializable = excludeField(field, false);
                if (serializable || deserializable) {
                    // Needed so private fields can be read and written through reflection.
                    field.setAccessible(true);
                    // Resolves the field's generic type against the concrete type being scanned,
                    // so a type variable declared in a superclass becomes the actual argument.
                    Type type1 = com.google.gson.jpush.internal.b.a(token
                            .b(), rawType, field.getGenericType());
                    List<String> fieldNames = getFieldNames(field);
                    t fieldBinding = null;
                    for (int j1 = 0; j1 < fieldNames.size(); j1++) {
                        String fieldName = fieldNames.get(j1);
                        // Only the first name may serialize; alternates are read-only. For primary
                        // "x" and alternate "y", x gets the computed flags and y gets serialize
                        // false with the same deserialize flag.
                        if (j1 != 0) {
                            serializable = false;
                        }
                        boolean serialize = serializable;
                        boolean deserialize = deserializable;
                        Field field2 = field;
                        com.google.gson.jpush.a.a typeToken = com.google.gson.jpush.a.a
                                .a(type1);
                        boolean isPrimitive = com.google.gson.jpush.internal.af
                                .a(typeToken.a());
                        // put returns the binding it replaced, which is non-null when another
                        // field, a superclass field or this field's own earlier name already used
                        // fieldName.
                        t fieldBinding1 = fieldMap
                                .put(
                                        fieldName,
                                        new r(
                                                this,
                                                fieldName,
                                                serialize,
                                                deserialize,
                                                context,
                                                field2,
                                                typeToken,
                                                isPrimitive
                                        )
                                );
                        // Keeps the first replaced binding, so the error reports the earliest
                        // clash.
                        if (fieldBinding == null)
                            fieldBinding = fieldBinding1;
                    }

                    // Any clash aborts the whole type, reporting the requested type, the separator
                    // and the g value of the replaced binding.
                    if (fieldBinding != null)
                        throw new IllegalArgumentException((new StringBuilder())
                                .append(type).append(DUPLICATE_KEY_SEPARATOR)
                                .append(fieldBinding.g).toString());
                }
            }

            // Moves to the superclass, resolving its generic form against the current type so
            // inherited type parameters stay bound.
            token = com.google.gson.jpush.a.a.a(
                    com.google.gson.jpush.internal.b.a(token.b(), rawType,
                            rawType.getGenericSuperclass()));
        }

        return fieldMap;
    }

    /**
     * Returns false when the excluder rejects either the field's declared type or the field itself
     * for the given direction; the type check runs first.
     */
    private boolean excludeField(Field f, boolean serialize) {
        com.google.gson.jpush.internal.s excluder1 = excluder;
        if (excluder1.a(f.getType(), serialize))
            return false;
        if (excluder1.a(f, serialize))
            return false;
        else
            return true;
    }

    /**
     * Supplies the construction helper handed to s and the annotation adapters built by
     * getFieldAdapter.
     */
    final com.google.gson.jpush.internal.f constructorConstructor;
    private final com.google.gson.jpush.j fieldNamingPolicy;
    private final com.google.gson.jpush.internal.s excluder;
}
