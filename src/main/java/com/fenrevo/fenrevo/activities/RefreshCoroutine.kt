/*
 * Passes configCiudad and the current result to O.w, then shows that result again. The cast throws
 * if result is not a CommonResult.
 */
package com.fenrevo.fenrevo.activities

import com.fenrevo.fenrevo.objects.CommonResult
import com.microsoft.clarity.d5.O

internal suspend fun SearchResultDetailsActivity.refreshCoroutine() {
    O.w(this@refreshCoroutine.configCiudad, this@refreshCoroutine.result as CommonResult)
    this@refreshCoroutine.showResult(this@refreshCoroutine.result as CommonResult)
}
