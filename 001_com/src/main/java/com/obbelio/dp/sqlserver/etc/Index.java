/*
 * Two index kinds, spatial and enveloppe, as enum constants.
 */
package com.obbelio.dp.sqlserver.etc;

public enum Index {
    spatial,
    enveloppe
}
