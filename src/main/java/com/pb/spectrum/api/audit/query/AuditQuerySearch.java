/*
 * Empty interface that declares no methods of its own.
 */
package com.pb.spectrum.api.audit.query;

public interface AuditQuerySearch
{
}
