package app.agent.web;

import com.just.agentweb.AgentWebSettingsImpl;

/**
 * Adds nothing to AgentWebSettingsImpl. All settings behavior comes from there.
 */
public final class WebSettingsHelper extends AgentWebSettingsImpl {
}
