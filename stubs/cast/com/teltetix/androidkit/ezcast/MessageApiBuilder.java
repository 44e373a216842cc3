// Stands in for the cast SDK. The app only names this type; it is left empty.
package com.teltetix.androidkit.ezcast;

public class MessageApiBuilder {
}
