/*
 * Marker interface shared by the dimension and general OLAP data type enums.
 */
package kd.bos.olap.metadata

interface IOlapDataTypes
