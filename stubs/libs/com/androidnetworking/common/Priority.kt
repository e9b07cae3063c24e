// Stand-in for Fast Android Networking's request priority (the library is not served by the
// registries here): only the value this app passes. OkHttp has no priorities, so it changes nothing.
package com.androidnetworking.common

enum class Priority {
    MEDIUM
}
