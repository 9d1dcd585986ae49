package kd.bos.olap.dataSources

/**
 * An expression of a computing command.
 */
interface IExpressionItem
