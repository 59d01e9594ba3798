package app.marker

// A marker interface, without members
interface Marker {}
