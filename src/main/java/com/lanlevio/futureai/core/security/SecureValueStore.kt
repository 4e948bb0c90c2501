package com.lanlevio.futureai.core.security

/**
 * 敏感字符串的存储与读取入口。
 */
interface SecureValueStore {
    /** 读取指定键对应的明文。 */
    fun getString(key: String): String?

    /**
     * 将明文保存为指定键的敏感值；持久化失败时返回 false。
     */
    fun putString(key: String, plainText: String): Boolean

    /** 判断指定键当前是否已有敏感值。 */
    fun contains(key: String): Boolean

    /** 删除指定键对应的敏感值；默认实现不做任何事并返回 false。 */
    fun remove(key: String): Boolean = false
}
