// Stand-in for Firebase In-App Messaging's Action (firebase-inappmessaging is not served): the
// code uses it as a type only.
package com.google.firebase.inappmessaging.model;

public class Action {
}
