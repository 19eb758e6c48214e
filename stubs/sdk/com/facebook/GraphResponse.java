// Stand-in for the Facebook Android SDK (its Graph API can't be reached here): the response
// that comes with a Graph request's answer (the app does not look into it).
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
