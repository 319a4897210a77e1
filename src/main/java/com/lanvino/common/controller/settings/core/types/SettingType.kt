package com.lanvino.common.controller.settings.core.types

/**
 * The type of a setting's value. Two types are equal when they are of the same kind with the same
 * classes, so `SettingType.Boolean() == SettingType.Boolean()`.
 */
sealed class SettingType(val baseType: EBaseType) {

    enum class EBaseType { BOOL, INT, LONG, FLOAT, STR, ENUM, LIST, MAP, OBJECT }

    /** A new, empty value holder of this type. */
    fun getInstance(): AbstractSettingValue<Any?> = AbstractSettingValue(this)

    protected open val params: kotlin.collections.List<Any?> get() = emptyList()

    override fun equals(other: Any?): kotlin.Boolean =
        other is SettingType && other.javaClass == javaClass && other.params == params

    override fun hashCode(): kotlin.Int = javaClass.hashCode() * 31 + params.hashCode()

    override fun toString(): kotlin.String =
        if (params.isEmpty()) javaClass.simpleName else javaClass.simpleName + params

    class Boolean : SettingType(EBaseType.BOOL)
    class Integer : SettingType(EBaseType.INT)
    class Long : SettingType(EBaseType.LONG)
    class Float : SettingType(EBaseType.FLOAT)
    class Str : SettingType(EBaseType.STR)

    /** An enum value; the class may be left out when the reader names it (getEnum). */
    class Enum(val enumClass: Class<*>?) : SettingType(EBaseType.ENUM) {
        override val params get() = listOf<Any?>(enumClass)
    }

    /** A list; elements are converted to the class the reader names (getList). */
    class List : SettingType(EBaseType.LIST)

    /**
     * A map; keys and values are converted to the classes the reader names (getMap). When the
     * value class is [AbstractSettingValue], each key's own type (key.getType()) types its value.
     */
    class Map(val keyClass: Class<*>?, val valueClass: Class<*>?) : SettingType(EBaseType.MAP) {
        override val params get() = listOf<Any?>(keyClass, valueClass)
    }

    /** Any other object, stored as JSON. */
    class Obj : SettingType(EBaseType.OBJECT)
}
