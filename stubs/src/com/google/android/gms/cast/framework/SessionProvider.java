/* Stand-in for com.google.android.gms.cast.framework.SessionProvider (stubs/): a provider of extra session kinds.
 * The project names it only as a type (it provides none), so it has no members. */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
