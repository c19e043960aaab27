package com.microsoft.clarity.A;

public abstract class r {
}
