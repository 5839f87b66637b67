package com.zalnodex.server;

public interface IGameDelegate {
    /** True when the link was taken by an ad action. */
    boolean handleADSAction(String url);
    void doShowDefaultMain();
    String getActiveHost();
    String getActiveHost2();
    IAppMediator getAppMediator();
}
