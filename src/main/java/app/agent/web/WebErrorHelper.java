/*
 * Declares a final subclass of n1 that has no members of its own.
 */
package app.agent.web;

import app.web.n1;

public final class WebErrorHelper extends n1 {
}
