// Stand-in for Cloud Functions' HttpsCallableResult: the outcome of a successful call to a
// callable function of the Functions stand-in (the app reads only that the call succeeded).
package com.google.firebase.functions;

public class HttpsCallableResult {
    HttpsCallableResult() {
    }
}
