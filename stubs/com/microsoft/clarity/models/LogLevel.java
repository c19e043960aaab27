// Stand-in for the Microsoft Clarity SDK's LogLevel (com.microsoft.clarity:clarity, not served),
// from most to least verbose; None silences the Clarity stand-in's log.
// (Only the SDK classes Clarity, ClarityConfig and models.LogLevel are stand-ins; the other
// com.microsoft.clarity.* packages are the project's own code.)
package com.microsoft.clarity.models;

public enum LogLevel {
    Verbose, Debug, Info, Warning, Error, None
}
