// Stand-in for the download library's Priority: how urgent a request is (logged by the stand-in).
package com.tonyodev.fetch2;

public enum Priority {
    LOW, NORMAL, HIGH
}
