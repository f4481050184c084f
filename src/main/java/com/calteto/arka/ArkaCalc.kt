/*
 * Turns a typed arithmetic string into a BigDecimal and back into display text. evaluate first
 * rewrites the input with normalize, covering operator symbols, Indonesian thousands dots, decimal
 * commas and standalone percentages. It then runs a recursive-descent Parser whose single cursor
 * pos walks the string through expr, term, unary, power and atom, each level calling the next to
 * set precedence. Malformed input surfaces as IllegalArgumentException from require, and zero
 * divisors as ArithmeticException.
 */
package com.calteto.arka

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/** Evaluator matematika. Mendukung + - * / // % ^ dan kurung, presisi BigDecimal,
  * notasi ID/EN, persentase berdiri, dan bagi-bulat (pembulatan ke bawah). */
object ArkaCalc {
    /**
     * Shared by every add, subtract, multiply, divide, power and remainder: 34 significant digits,
     * ties rounded to even.
     */
    private val MC = MathContext(34, RoundingMode.HALF_EVEN)

    fun evaluate(expression: String): BigDecimal {
        val parser = Parser(normalize(expression))
        val value = parser.parseExpr()
        parser.skipSpaces()
        // Rejects trailing text the grammar could not consume; for example, "2)" parses 2 and
        // stops at the ')'.
        require(parser.atEnd()) { "Karakter tidak dikenal di posisi ${parser.pos}" }
        return value
    }

    fun format(v: BigDecimal): String {
        // Rounds to 6 decimals, then strips zeros: 2.50000001 becomes 2.5, while 100 becomes 1E+2
        // with scale -2, which is why the integer branch below prints "100".
        val x = v.setScale(6, RoundingMode.HALF_UP).stripTrailingZeros()
        return if (x.scale() <= 0) x.toBigInteger().toString() else x.toPlainString()
    }

    /**
     * Order matters: thousands dots are removed before commas become decimal points, so
     * "1.500.000,25" ends as 1500000.25. Commas are converted before the percent step, so "1,5%"
     * ends as (1.5/100). A single dot group such as 1.500 stays the decimal 1.5, and a % followed
     * by a digit, '(' or '.' stays modulo.
     */
    private fun normalize(s: String): String {
        var x = s.replace('×', '*').replace('x', '*').replace('X', '*')
            .replace(':', '/').replace('÷', '/')
            .replace('^', '#').replace("**", "#")
        // Notasi ribuan Indonesia: 1.500.000 → 1500000
        x = x.replace(Regex("(?<![\\d.])[1-9]\\d{0,2}(?:\\.\\d{3}){2,}(?![\\d.])")) { it.value.replace(".", "") }
        // Desimal koma: 1,5 → 1.5
        x = x.replace(Regex("(\\d),(\\d)"), "$1.$2")
        // Persentase berdiri: 7% → (7/100); modulo %( / %. / angka tetap berlaku
        x = x.replace(Regex("(\\d+(?:\\.\\d+)?)\\s*%(?!\\s*[\\d(.])"), "($1/100)")
        return x
    }

    private class Parser(val s: String) {
        var pos = 0
        fun atEnd() = pos >= s.length
        fun skipSpaces() { while (pos < s.length && s[pos].isWhitespace()) pos++ }
        fun peek(): Char? { skipSpaces(); return if (pos < s.length) s[pos] else null }

        // expr = term (('+'|'-') term)*
        fun parseExpr(): BigDecimal {
            var v = parseTerm()
            while (true) {
                when (peek()) {
                    '+' -> { pos++; v = v.add(parseTerm(), MC) }
                    '-' -> { pos++; v = v.subtract(parseTerm(), MC) }
                    else -> return v
                }
            }
        }

        // term = unary (('*'|'/'|'//'|'%') unary)*
        fun parseTerm(): BigDecimal {
            var v = parseUnary()
            while (true) {
                when (peek()) {
                    '*' -> { pos++; v = v.multiply(parseUnary(), MC) }
                    '/' -> {
                        pos++
                        val intDiv = pos < s.length && s[pos] == '/'
                        // '//' counts as integer division only when both slashes are adjacent,
                        // because peek skipped spaces before the first slash only.
                        if (intDiv) pos++
                        val d = parseUnary()
                        if (d.signum() == 0) throw ArithmeticException("Pembagian dengan nol")
                        // Integer division floors toward negative infinity: -7 // 2 gives -4, not
                        // -3.
                        v = if (intDiv) v.divide(d, 0, RoundingMode.FLOOR) else v.divide(d, MC)
                    }
                    '%' -> {
                        pos++
                        val d = parseUnary()
                        if (d.signum() == 0) throw ArithmeticException("Modulo dengan nol")
                        // remainder keeps the dividend's sign: -7 % 3 gives -1.
                        v = v.remainder(d, MC)
                    }
                    else -> return v
                }
            }
        }

        // unary = ('+'|'-') unary | power
        fun parseUnary(): BigDecimal = when (peek()) {
            '-' -> { pos++; parseUnary().negate() }
            '+' -> { pos++; parseUnary() }
            else -> parsePower()
        }

        // power = atom ('#' unary)?  — pangkat bulat (|n| ≤ 9999) via BigDecimal, selain itu via Double
        fun parsePower(): BigDecimal {
            val base = parseAtom()
            if (peek() == '#') {
                pos++
                val exp = parseUnary()
                val intp = exp.toInt()
                // The exact path runs only for whole exponents; exp.toInt() drops fractions, so
                // 2.5 fails the comparison. The exponent comes from parseUnary, so 2^3^2 is
                // 2^(3^2) = 512, while -2^2 is -4 because the minus is applied outside the power.
                return if (BigDecimal(intp).compareTo(exp) == 0 && intp in -9999..9999) {
                    if (intp >= 0) base.pow(intp, MC)
                    else BigDecimal.ONE.divide(base.pow(-intp, MC), MC)
                } else {
                    // Fractional or out-of-range exponents go through Double and lose precision. A
                    // NaN or infinite result, such as (-8)^0.5, makes the BigDecimal constructor
                    // throw NumberFormatException.
                    BigDecimal(Math.pow(base.toDouble(), exp.toDouble()), MC)
                }
            }
            return base
        }

        // atom = '(' expr ')' | angka desimal
        fun parseAtom(): BigDecimal {
            val c = peek()
            if (c == '(') {
                pos++
                val v = parseExpr()
                require(peek() == ')') { "Kurung tutup hilang" }
                pos++
                return v
            }
            require(c != null) { "Ekspresi tidak lengkap" }
            require(c.isDigit() || c == '.') { "Karakter tidak dikenal: $c" }
            val start = pos
            // Consumes any run of digits and dots, so "1.2.3" or a lone "." reaches the BigDecimal
            // constructor and throws NumberFormatException.
            while (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) pos++
            return BigDecimal(s.substring(start, pos))
        }
    }
}
