package com.galleza.common.apm.apmcore.baseplugins.anr.module;

import app.apm.util.ApmUtils;

/**
 * ANR part of the env file: the ROM and the stacks. A plain Java class, so Moshi writes its fields
 * by reflection.
 */
public final class AnrAbnormalInfo {
    public final String ROM;
    public final AnrData anrLagInfo;

    public AnrAbnormalInfo(AnrData anrLagInfo) {
        this.ROM = ApmUtils.getDeviceType();
        this.anrLagInfo = anrLagInfo;
    }
}
