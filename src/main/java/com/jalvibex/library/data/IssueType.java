/*
 * The kind of issue a report is. SendBundleInfo sends its name as the request type.
 */
package com.jalvibex.library.data;

public enum IssueType {
    Bug,
    Crash,
    Error
}
