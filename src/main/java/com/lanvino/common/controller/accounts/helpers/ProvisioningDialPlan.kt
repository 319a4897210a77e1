package com.lanvino.common.controller.accounts.helpers

import com.lanvino.common.rx.Optional
import com.lanvino.common.util.Log
import java.util.regex.PatternSyntaxException

/**
 * The provisioned dial plan of an account (its ProvisioningDialPlan setting): rules separated by
 * ';', each "regex=>replacement". The first rule whose regex matches the whole number rewrites it
 * with the replacement ($1, $2 ... name the regex groups). An empty plan has no rules.
 */
class ProvisioningDialPlan(plan: String) {

    class AppliedPlan(val number: String)

    private val rules: List<Pair<Regex, String>> = plan.split(';')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .mapNotNull { rule ->
            val arrow = rule.indexOf("=>")
            if (arrow == -1) {
                Log.w(TAG, "Rule without '=>' ignored: $rule")
                null
            } else try {
                Pair(Regex(rule.substring(0, arrow)), rule.substring(arrow + 2))
            } catch (e: PatternSyntaxException) {
                Log.w(TAG, "Rule with a bad regex ignored: $rule")
                null
            }
        }

    /**
     * The number as the first matching rule rewrites it, or missing when no rule matches.
     */
    fun apply(number: String): Optional<AppliedPlan> {
        for ((regex, replacement) in rules) {
            if (regex.matches(number)) {
                return Optional.strict(AppliedPlan(regex.replace(number, replacement)))
            }
        }
        return Optional.missing()
    }

    private companion object {
        const val TAG = "ProvisioningDialPlan"
    }
}
