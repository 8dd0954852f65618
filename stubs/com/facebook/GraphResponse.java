// Stand-in for the Facebook Graph API (a sign-in service, not here).
package com.facebook;

public class GraphResponse {
}
