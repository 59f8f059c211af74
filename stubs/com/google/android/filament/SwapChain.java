// Stand-in for Filament's SwapChain (com.google.android.filament), which no registry serves. Filament is a GPU renderer this
// host cannot run: Engine.create refuses, so nothing below is ever driven; a swap chain.
package com.google.android.filament;

public class SwapChain {
}
