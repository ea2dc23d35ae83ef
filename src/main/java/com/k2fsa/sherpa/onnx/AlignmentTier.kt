/*
 * Declares AlignmentTier, an empty class with no members.
 */
package com.k2fsa.sherpa.onnx

class AlignmentTier
