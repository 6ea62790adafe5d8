package com.ibm.jsse2;

// Marks the classes that hold a TLS record.
interface Record {
}
