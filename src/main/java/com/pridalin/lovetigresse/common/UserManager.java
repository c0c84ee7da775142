package com.pridalin.lovetigresse.common;

/**
 * The process-wide current user, which the engine sets through getAtomInfo. A uid of 0 is a guest.
 */
public final class UserManager {
    private static final UserInfo userInfo = new UserInfo();

    private UserManager() {
    }

    public static UserInfo getUserInfo() {
        return userInfo;
    }

    public static final class UserInfo {
        public volatile int uid;
        public volatile String sessionId = "";
        public volatile boolean loggedIn;

        public synchronized void updateSession(int uid, String sessionId) {
            this.uid = uid;
            this.sessionId = sessionId;
            this.loggedIn = uid != 0;
        }
    }
}
