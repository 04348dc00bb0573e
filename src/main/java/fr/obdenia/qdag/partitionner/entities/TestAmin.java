/*
 * Empty class with no fields or methods.
 */
package fr.obdenia.qdag.partitionner.entities;

public class TestAmin {
}
