/*
 * Evaluates an arithmetic string by recursive descent, with one method per precedence level.
 * expression handles + and -, term handles *, / and %, power handles right-associative ^, unary
 * handles signs, and primary reads numbers and parentheses. evaluate first maps × and ÷ to * and
 * /. After parsing, it checks that the whole input was consumed and that the result is finite.
 */
package com.lanlevio.futureai.domain.task

import kotlin.math.pow

/**
 * 受限算术解析器：只接受数字、+ - * / % ^、括号和一元正负号，不求值任何名字或函数。
 * 输入无效、除以零或结果不是有限数时抛出 IllegalArgumentException。
 */
object SafeCalculator {
    private const val MAX_LENGTH = 1_000

    fun evaluate(expression: String): Double {
        require(expression.isNotBlank()) { "表达式为空" }
        require(expression.length <= MAX_LENGTH) { "表达式过长" }
        val parser = Parser(expression.replace('×', '*').replace('÷', '/'))
        val value = parser.expression()
        parser.skipSpace()
        // Rejects trailing text: for "2 3" the parser stops after 2 with pos at 2, so the message
        // points at character 3.
        require(parser.pos == parser.text.length) { "表达式在第 ${parser.pos + 1} 个字符处无法解析" }
        // Catches overflow and NaN from any step; for example, 10^400 gives infinity and is
        // rejected here.
        require(value.isFinite()) { "计算结果不是有限数" }
        return value
    }

    private class Parser(val text: String) {
        var pos = 0
        private var depth = 0

        fun skipSpace() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }

        private fun peek(): Char? {
            skipSpace()
            return text.getOrNull(pos)
        }

        /** expression := term (('+' | '-') term)* */
        fun expression(): Double {
            var value = term()
            while (true) {
                when (peek()) {
                    '+' -> { pos++; value += term() }
                    '-' -> { pos++; value -= term() }
                    else -> return value
                }
            }
        }

        /** term := power (('*' | '/' | '%') power)* */
        private fun term(): Double {
            var value = power()
            while (true) {
                when (peek()) {
                    '*' -> { pos++; value *= power() }
                    '/' -> {
                        pos++
                        val divisor = power()
                        require(divisor != 0.0) { "除数不能为零" }
                        value /= divisor
                    }
                    '%' -> {
                        pos++
                        val divisor = power()
                        require(divisor != 0.0) { "除数不能为零" }
                        // The floating remainder keeps the dividend's sign, so -7 % 3 gives -1.
                        value %= divisor
                    }
                    else -> return value
                }
            }
        }

        /** power := unary ('^' power)?  (right associative) */
        private fun power(): Double {
            // Unary binds tighter than ^ here, so -2^2 evaluates to 4, and 2^3^2 recurses to 2^9 =
            // 512.
            val base = unary()
            if (peek() == '^') {
                pos++
                return base.pow(power())
            }
            return base
        }

        private fun unary(): Double = when (peek()) {
            '-' -> { pos++; -unary() }
            '+' -> { pos++; unary() }
            else -> primary()
        }

        private fun primary(): Double {
            val c = peek() ?: throw IllegalArgumentException("表达式意外结束")
            if (c == '(') {
                pos++
                depth++
                require(depth <= 64) { "括号嵌套过深" }
                val value = expression()
                require(peek() == ')') { "缺少右括号" }
                pos++
                depth--
                return value
            }
            val start = pos
            while (pos < text.length && (text[pos].isDigit() || text[pos] == '.')) pos++
            // Scientific notation such as 1e3 or 2.5E-2.
            if (pos > start && pos < text.length && (text[pos] == 'e' || text[pos] == 'E')) {
                // The exponent is taken only when a digit follows it. In "2e" the e is left
                // unread, and evaluate reports it as trailing text.
                var end = pos + 1
                if (end < text.length && (text[end] == '+' || text[end] == '-')) end++
                if (end < text.length && text[end].isDigit()) {
                    pos = end
                    while (pos < text.length && text[pos].isDigit()) pos++
                }
            }
            // Fails when no digit or dot was read, for example a letter, or an operator where a
            // number belongs.
            require(pos > start) { "第 ${start + 1} 个字符不是数字或运算符" }
            return text.substring(start, pos).toDoubleOrNull()
                ?: throw IllegalArgumentException("无效数字 ${text.substring(start, pos)}")
        }
    }
}
