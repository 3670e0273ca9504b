// Stand-in for the download library's NetworkType: which networks a request may use.
package com.tonyodev.fetch2;

public enum NetworkType {
    ALL
}
