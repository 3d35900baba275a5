// Stands in for Facebook (the Android SDK and its Graph service): the "data" list of a Graph answer.
package com.facebook.model;

import java.util.List;

public interface GraphObjectList<T> extends List<T> {
}
