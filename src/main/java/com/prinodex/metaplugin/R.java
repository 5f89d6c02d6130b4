package com.prinodex.metaplugin;

public final class R {
    private R() {
    }
}
