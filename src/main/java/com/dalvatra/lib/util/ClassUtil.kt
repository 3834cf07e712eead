/*
 * Reflection helpers for generic types.
 */
package com.dalvatra.lib.util

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

object ClassUtil {

    /**
     * The actual type arguments of base as seen from cls, following the superclass chain and
     * resolving type variables bound by subclasses; null when base is not a generic superclass of
     * cls or an argument stays unresolved.
     */
    fun findActualArgumentsType(cls: Class<*>, base: Class<*>): Array<Type>? {
        val bindings = HashMap<TypeVariable<*>, Type>()
        var current: Class<*>? = cls
        while (current != null && current != base) {
            val superType = current.genericSuperclass
            val superClass = current.superclass ?: return null
            if (superType is ParameterizedType) {
                superClass.typeParameters.zip(superType.actualTypeArguments).forEach { (variable, arg) ->
                    bindings[variable] = if (arg is TypeVariable<*>) bindings[arg] ?: arg else arg
                }
            }
            current = superClass
        }
        if (current == null) return null
        val args = base.typeParameters.map { bindings[it] ?: return null }
        return if (args.any { it is TypeVariable<*> }) null else args.toTypedArray()
    }
}
