// Stand-in for the download library's Request: a url to download into a file.
package com.tonyodev.fetch2;

public class Request {

    private final String url;
    private final String file;
    private final int id;
    private Priority priority = Priority.NORMAL;
    private NetworkType networkType = NetworkType.ALL;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
        // Stable id: the same url and file always give the same id.
        this.id = 31 * url.hashCode() + file.hashCode();
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    Priority getPriority() {
        return priority;
    }

    public void setNetworkType(NetworkType networkType) {
        this.networkType = networkType;
    }

    NetworkType getNetworkType() {
        return networkType;
    }
}
