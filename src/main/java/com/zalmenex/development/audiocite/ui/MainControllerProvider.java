/*
 * Holds the one MainController in static fields. initialize must run with a non-null controller
 * before any getMainController call, which otherwise throws IllegalStateException; a later
 * initialize replaces the controller.
 */
package com.zalmenex.development.audiocite.ui;

public final class MainControllerProvider {
    private static MainController MainUIController;
    private static boolean Initialized;

    public static void initialize(MainController controller)
    {
        if (controller == null) throw new IllegalArgumentException("controller");

        Initialized = true;
        MainControllerProvider.MainUIController = controller;
    }

    public static MainController getMainController()
    {
        if (!Initialized) throw new IllegalStateException("The class is not initialized. Call initialize first.");

        return MainUIController;
    }
}
