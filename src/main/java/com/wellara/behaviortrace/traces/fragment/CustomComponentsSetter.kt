package com.wellara.behaviortrace.traces.fragment

import com.wellara.behaviortrace.models.CustomComponentInfo
import com.wellara.behaviortrace.models.FragmentInfo

/**
 * Replaces only visibleCustomComponents with the given list. Every other field is copied as is.
 */
internal class CustomComponentsSetter(private val componentsInfo: List<CustomComponentInfo>) : Function1<FragmentInfo, FragmentInfo> {
    override fun invoke(it: FragmentInfo): FragmentInfo {
        return it.copy(visibleCustomComponents = componentsInfo)
    }
}
