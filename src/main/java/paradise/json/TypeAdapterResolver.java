package paradise.json;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * Resolves type adapters for JSON serialization.
 */
public final class TypeAdapterResolver {

    /**
     * Resolves a type adapter for the given declared type and value.
     *
     * When serializing, we may need to use a more specific adapter than the declared type:
     * - If the value is not null and the declared type is Object, a TypeVariable or a Class, use the runtime type
     * - If the runtime type's adapter is a marked one and the declared type's adapter is not, prefer the latter
     */
    public static TypeAdapter resolveAdapter(
            Gson context, Class declaredType, Object value) {
        
        // declaredType is a Class here, so any non-null value always resolves to its runtime
        // class, value.getClass().
        Type resolvedType = inferRuntimeType(declaredType, value);
        TypeToken adapterKey = TypeToken.get(resolvedType);
        
        TypeAdapter adapter = context.getAdapter(adapterKey);
        TypeAdapter declaredAdapter;
        
        // If we used a different type than declared and got a marked adapter,
        // try the declared type to see if there's an unmarked adapter
        if (declaredType != resolvedType
                && !isNonReflective(adapter)
                && isNonReflective(declaredAdapter = context.getAdapter(declaredType))) {
            // declaredAdapter is looked up only when the types differ and the runtime adapter is
            // marked; an unmarked declared-type adapter then wins.
            return declaredAdapter;
        } else {
            // Otherwise the runtime adapter is used, also when both adapters are marked.
            return adapter;
        }
    }

    /**
     * Infers the runtime type for serialization.
     */
    private static Type inferRuntimeType(Type declaredType, Object value) {
        // A null value has no runtime class, so the declared type is kept.
        if (value == null) return declaredType;
        if (declaredType == Object.class
                || declaredType instanceof TypeVariable
                || declaredType instanceof Class) {
            return value.getClass();
        } else {
            return declaredType;
        }
    }

    /**
     * Checks if an adapter is neither a {@link GeneratedAdapter} nor a reflective adapter.
     */
    private static boolean isNonReflective(TypeAdapter adapter) {
        // "Marked" means a GeneratedAdapter or a reflective adapter.
        return !(adapter instanceof GeneratedAdapter) && !(adapter instanceof ReflectiveTypeAdapterFactory.Adapter);
    }
}
