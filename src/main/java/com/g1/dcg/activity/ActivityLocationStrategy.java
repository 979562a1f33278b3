/*
 * Abstract base class with no members of its own.
 */
package com.g1.dcg.activity;

public abstract class ActivityLocationStrategy
{
}
