/*
 * Marker interface with no members.
 */
package com.lordavia.ad.data;

public interface AdItem {
}
