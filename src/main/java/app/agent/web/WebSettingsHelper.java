package app.agent.web;

import app.web.a1;

/**
 * Adds nothing to a1. All settings behavior comes from there.
 */
public final class WebSettingsHelper extends a1 {
}
