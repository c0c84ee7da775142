/*
 * Returns a copy of a FragmentInfo with destroyedFragments replaced by the given list, keeping the
 * other fields.
 */
package com.wellara.behaviortrace.traces.fragment

import com.wellara.behaviortrace.models.FragmentInfo

internal class DestroyedFragmentsSetter(private val desFragments: List<FragmentInfo>) : Function1<FragmentInfo, FragmentInfo> {
    override fun invoke(it: FragmentInfo): FragmentInfo {
        return it.copy(destroyedFragments = desFragments)
    }
}
