/*
 * Returns a copy of a FragmentInfo with invisibleFragments replaced by the list given at
 * construction. Other fields are unchanged.
 */
package com.wellara.behaviortrace.traces.fragment

import com.wellara.behaviortrace.models.FragmentInfo

internal class InvisibleFragmentsSetter(
    private val newInvisibleFragments: List<FragmentInfo>
) : Function1<FragmentInfo, FragmentInfo> {
    override fun invoke(it: FragmentInfo): FragmentInfo {
        return it.copy(invisibleFragments = newInvisibleFragments)
    }
}
