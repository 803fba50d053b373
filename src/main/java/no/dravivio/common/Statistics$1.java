/*
 * Declares an empty package-private class with no members.
 */
package no.dravivio.common;

class Statistics$1 {
}
