// Libraries bundled for Nuvio plugins.
