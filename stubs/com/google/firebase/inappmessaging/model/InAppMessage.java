// Stand-in for Firebase In-App Messaging's InAppMessage (firebase-inappmessaging is not served):
// the code uses it as a type only.
package com.google.firebase.inappmessaging.model;

public abstract class InAppMessage {
}
