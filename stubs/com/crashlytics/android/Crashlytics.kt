// Stand-in for the Crashlytics kit, which no registry here serves: no crash is reported anywhere.
package com.crashlytics.android

class Crashlytics
