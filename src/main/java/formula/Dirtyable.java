package formula;
