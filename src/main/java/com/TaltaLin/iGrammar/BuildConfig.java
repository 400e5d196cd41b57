package com.TaltaLin.iGrammar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
