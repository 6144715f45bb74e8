package com.ixdalio.common.webapp;

/**
 * Marks an activity that hosts the web app's pages.
 */
public interface IWebApp {
}
