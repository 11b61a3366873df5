package ui

class LookupMap(n: Int) : HashMap<String, Int>(n)
