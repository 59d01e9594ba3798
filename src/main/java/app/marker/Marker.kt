package app.marker

//无成员的标记接口
interface Marker {}
